package tv.accedo.one.core.model.components.basic

/** A button of a page or dialog. */
class ButtonComponent {
    /** PRIMARY is the main action; SECONDARY a lesser one. */
    enum class Design { PRIMARY, SECONDARY }
}
