package app.galletro.mobile.ui.studio

/** Outbound delivery outcome. */
private sealed interface Delivery {
    /**
     * Only Delivered confirms arrival; Unconfirmed is kept apart from Lost because the outcome is
     * not known.
     */
    data object Delivered : Delivery
    data object Unconfirmed : Delivery
    data object Lost : Delivery
}
