/* native-lib: the strings that LoginActivity's external functions return. */
#include <jni.h>

#define TEXT(name, value) \
    JNIEXPORT jstring JNICALL Java_com_mivito_clim_activity_LoginActivity_##name(JNIEnv *env, jobject self) { \
        return (*env)->NewStringUTF(env, value); \
    }

/* The fixed half of the unique key, which uniq() interleaves with a random draw from keycombine(). */
TEXT(key, "MvClSecKey")
TEXT(keycombine, "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789")

/* The POST parameter names of SignIn. */
TEXT(SigninId, "mUsrMobile")
TEXT(SigninPw, "mUsrPassword")
TEXT(UsrImei, "mUsrImei")
TEXT(Alter, "mUsrUniqKey")
