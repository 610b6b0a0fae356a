/*
 * Stand-in for Material Components' MaterialButton (com.google.android.material:material): a
 * button with an icon drawn before its text. The library is on Maven Central, but its resources
 * do not compile under the build's aapt v1, so the card uses this.
 */
package com.google.android.material.button

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class MaterialButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {
    var icon: Drawable? = null
        set(value) {
            field = value
            setCompoundDrawablesRelativeWithIntrinsicBounds(value, null, null, null)
        }
}
