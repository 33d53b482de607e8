/*
 * Holds the purchase status: ownership and whether it was checked, price, busy and pending flags,
 * and an optional numeric message.
 */
package pl.telnenex.monetization

data class PurchaseState(
    val owned: Boolean = false,
    val ownershipChecked: Boolean = false,
    val price: String? = null,
    val busy: Boolean = false,
    val pending: Boolean = false,
    val message: Int? = null,
)
