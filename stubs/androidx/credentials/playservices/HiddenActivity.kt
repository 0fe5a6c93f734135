/*
 * Stand-in for the credentials library's sign-in activity, a sign-in service that is not rebuilt
 * here: only the static value c, which the success callbacks read, is kept.
 */
package androidx.credentials.playservices

class HiddenActivity {
    companion object {
        @JvmField var c = false
    }
}
