package com.zenletor.hack

// The two kinds of row at the top of an action sheet
enum class TitleType { Title, Subtitle }
