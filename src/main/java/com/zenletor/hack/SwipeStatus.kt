package com.zenletor.hack

// How far a cell has been swiped, and so which of its swipe actions runs on release
enum class SwipeStatus { Half, First, Second, Full, ExpandCollapse }
