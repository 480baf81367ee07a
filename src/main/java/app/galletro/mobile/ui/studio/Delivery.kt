package app.galletro.mobile.ui.studio

/** Outbound delivery outcome. */
internal sealed interface Delivery {
    /**
     * Only Delivered confirms arrival; Unconfirmed is kept apart from Lost because the outcome is
     * not known.
     */
    data object Delivered : Delivery
    data object Unconfirmed : Delivery
    data object Lost : Delivery
}

/**
 * The receivers count → the outcome: some receivers delivered, none lost, no count unconfirmed.
 * The session relays every frame to this screen's own live feed too, so [ownFeed] discounts it.
 */
internal fun deliveryOf(receivers: Int?, ownFeed: Boolean): Delivery = when {
    receivers == null -> Delivery.Unconfirmed
    receivers - (if (ownFeed) 1 else 0) > 0 -> Delivery.Delivered
    else -> Delivery.Lost
}

/** The status line a delivery outcome shows. */
internal fun Delivery.note(): StatusNote = when (this) {
    Delivery.Delivered -> StatusNote("✓ وصل", true)
    Delivery.Unconfirmed -> StatusNote("أُرسل، ولم يتأكّد وصوله", false)
    Delivery.Lost -> StatusNote("لم يصل: لا أحد متصل بالجلسة", false)
}
