package com.cysavan.presentation.ui.widget.tablayout

/**
 * One tab of the SLAM sticker pager (TabPagerAdapter): its page shows the asset icons of its index.
 */
class ImageItem
