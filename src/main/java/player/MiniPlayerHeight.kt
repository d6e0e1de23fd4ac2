package player

/** The height of the mini player (the collapsed player panel) above the tab bar; the screens keep their content clear of it. */
val MiniPlayerHeight = collapsedHeight
