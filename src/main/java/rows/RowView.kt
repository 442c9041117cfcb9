package rows

/** Marks a page row: the view that takes the focus first when a page opens on TV. */
interface RowView
