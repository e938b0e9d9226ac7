/* Stand-in, on Linux, for the Windows security API behind the win64 native library of Win64System and
 * Win64ActiveSystem: it imports the Linux identity of the process or of an account in a shadow-format file.
 *
 * Domain = host name; user SID S-1-22-1-<uid>, domain SID S-1-22-1, primary group and group SIDs S-1-22-2-<gid>
 * (the SIDs that stand for Unix users and groups); the impersonation token is a file descriptor that logoff()
 * closes. Logon checks the password against the file that WIN64_SHADOW names, /etc/shadow when it is unset.
 */
#define _GNU_SOURCE
#include <crypt.h>
#include <grp.h>
#include <jni.h>
#include <limits.h>
#include <pwd.h>
#include <shadow.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <unistd.h>

#define SYSTEM_CLASS "com/ibm/security/auth/module/Win64System"
#define USER_SID "S-1-22-1"
#define GROUP_SID "S-1-22-2"

static void setString(JNIEnv *env, jobject obj, jclass cls, const char *field, const char *value, jboolean debug) {
    jstring s = value ? (*env)->NewStringUTF(env, value) : NULL;
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"), s);
    if (debug) {
        printf("\t\t[win64 native] %s = %s\n", field, value ? value : "(none)");
    }
}

/* fills the fields of a Win64System with the identity of the account name (NULL when the uid has none) */
static void importIdentity(JNIEnv *env, jobject obj, const char *name, uid_t uid, gid_t gid, jboolean debug) {
    jclass cls = (*env)->FindClass(env, SYSTEM_CLASS);
    char host[HOST_NAME_MAX + 1] = "", sid[64];
    int count = 0;

    setString(env, obj, cls, "username", name, debug);
    snprintf(sid, sizeof sid, USER_SID "-%u", (unsigned) uid);
    setString(env, obj, cls, "userSID", sid, debug);
    gethostname(host, sizeof host - 1);
    setString(env, obj, cls, "domain", host, debug);
    setString(env, obj, cls, "domainSID", USER_SID, debug);
    snprintf(sid, sizeof sid, GROUP_SID "-%u", (unsigned) gid);
    setString(env, obj, cls, "primaryGroupID", sid, debug);

    gid_t *groups = NULL;
    if (name != NULL && getgrouplist(name, gid, NULL, &count) < 0 && count > 0) {
        groups = malloc(count * sizeof *groups);
        if (groups == NULL || getgrouplist(name, gid, groups, &count) < 0) {
            count = 0;
        }
    }
    jobjectArray ids = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        snprintf(sid, sizeof sid, GROUP_SID "-%u", (unsigned) groups[i]);
        (*env)->SetObjectArrayElement(env, ids, i, (*env)->NewStringUTF(env, sid));
        if (debug) {
            printf("\t\t[win64 native] groupID = %s\n", sid);
        }
    }
    free(groups);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, "groupIDs", "[Ljava/lang/String;"), ids);

    jlong token = name != NULL ? memfd_create(name, MFD_CLOEXEC) : -1;
    if (token < 0) {
        token = 0;
    }
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, "impersonationToken", "J"), token);
    if (debug) {
        printf("\t\t[win64 native] impersonationToken = %lld\n", (long long) token);
        fflush(stdout);
    }
}

JNIEXPORT void JNICALL Java_com_ibm_security_auth_module_Win64System_getCurrent(JNIEnv *env, jobject obj, jboolean debug) {
    uid_t uid = geteuid();
    struct passwd *pw = getpwuid(uid);
    importIdentity(env, obj, pw ? pw->pw_name : NULL, uid, pw ? pw->pw_gid : getegid(), debug);
}

JNIEXPORT void JNICALL Java_com_ibm_security_auth_module_Win64System_closeToken(JNIEnv *env, jobject obj, jlong token) {
    close((int) token);
}

/* the UTF-8 form of a Java password, NUL-terminated; the caller wipes and frees it */
static char *utf8(const jchar *s, jsize n) {
    unsigned char *out = malloc(4 * (size_t) n + 1), *p = out;
    for (jsize i = 0; out != NULL && i < n; i++) {
        unsigned long c = s[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
        }
        if (c < 0x80) {
            *p++ = c;
        } else if (c < 0x800) {
            *p++ = 0xC0 | c >> 6;
            *p++ = 0x80 | (c & 0x3F);
        } else if (c < 0x10000) {
            *p++ = 0xE0 | c >> 12;
            *p++ = 0x80 | (c >> 6 & 0x3F);
            *p++ = 0x80 | (c & 0x3F);
        } else {
            *p++ = 0xF0 | c >> 18;
            *p++ = 0x80 | (c >> 12 & 0x3F);
            *p++ = 0x80 | (c >> 6 & 0x3F);
            *p++ = 0x80 | (c & 0x3F);
        }
    }
    if (out != NULL) {
        *p = 0;
    }
    return (char *) out;
}

/* true when the shadow file holds the account with this password */
static int checkPassword(const char *name, const char *password) {
    const char *path = getenv("WIN64_SHADOW");
    FILE *file = fopen(path ? path : "/etc/shadow", "r");
    struct spwd *sp;
    int ok = 0;
    if (file == NULL) {
        return 0;
    }
    while ((sp = fgetspent(file)) != NULL) {
        if (strcmp(sp->sp_namp, name) == 0) {
            const char *hash = crypt(password, sp->sp_pwdp);
            ok = hash != NULL && hash[0] != '*' && strcmp(hash, sp->sp_pwdp) == 0;
            break;
        }
    }
    fclose(file);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_security_auth_module_Win64ActiveSystem_logon(JNIEnv *env, jobject obj,
        jstring username, jcharArray password) {
    jsize length = password != NULL ? (*env)->GetArrayLength(env, password) : 0;
    if (username == NULL || length == 0) {
        return JNI_FALSE;
    }
    const char *name = (*env)->GetStringUTFChars(env, username, NULL);
    jchar *chars = (*env)->GetCharArrayElements(env, password, NULL);
    char *plain = utf8(chars, length);
    (*env)->ReleaseCharArrayElements(env, password, chars, JNI_ABORT);

    struct passwd *pw = NULL;
    if (plain != NULL) {
        if (checkPassword(name, plain)) {
            pw = getpwnam(name);
        }
        explicit_bzero(plain, strlen(plain));
        free(plain);
    }
    if (pw != NULL) {
        importIdentity(env, obj, pw->pw_name, pw->pw_uid, pw->pw_gid, JNI_FALSE);
    }
    (*env)->ReleaseStringUTFChars(env, username, name);
    return pw != NULL;
}
