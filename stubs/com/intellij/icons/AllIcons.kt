// Stand-in for the IDE's icon set: the CSS class icon, blank.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  object Xml {
    val Css_class: Icon = ImageIcon()
  }
}
