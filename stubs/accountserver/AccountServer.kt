/*
 * Stand-in for the account server, which can't be had here: it signs in only the accounts that a
 * test's own call registers, and refuses every other pair. It starts with none.
 */
package accountserver

import com.evdarix.lib.mlkc.model.KCRight

object AccountServer {

    class Account(val mid: String, val info: Map<String, Any?>?, val rights: List<KCRight>)

    private val accounts = mutableMapOf<Pair<String, String>, Account>()

    fun register(login: String, password: String, account: Account) {
        accounts[login to password] = account
    }

    /** The account for that login and password, or null when the server refuses them. */
    fun signIn(login: String, password: String): Account? = accounts[login to password]
}
