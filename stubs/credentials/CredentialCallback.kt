/* The credential success callback this app's caller hands in: a one-argument function. */
package credentials

typealias CredentialCallback = (Any?) -> Unit
