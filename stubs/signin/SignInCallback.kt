/* The sign-in success callback this app's caller hands in: a one-argument function. */
package signin

typealias SignInCallback = (Any?) -> Unit
