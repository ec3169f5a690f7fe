/*
 * Subclasses the platform SearchView unchanged, exposing only the context-and-attributes
 * constructor that layout inflation uses.
 */
package com.mimenix.unzip.browser

import android.content.Context
import android.util.AttributeSet
import android.widget.SearchView

class CustomSearchView(context: Context?, attrs: AttributeSet?) :
    SearchView(context, attrs)
