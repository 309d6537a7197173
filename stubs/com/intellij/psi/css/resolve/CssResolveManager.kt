// Stand-in for the IDE's CSS resolver and its settings.
package com.intellij.psi.css.resolve

import com.intellij.psi.css.CssSelector
import com.intellij.psi.css.resolve.impl.CssResolverImpl
import com.intellij.psi.xml.XmlTag

class CssResolveManager {
  val newResolver: CssResolver
    get() = CssResolverImpl()

  companion object {
    // A new manager on each call; IntelliJ's is one application service.
    fun getInstance() = CssResolveManager()
  }
}

open class CssResolver {
  internal var matcher: ((CssSelector, XmlTag, Any?) -> Boolean)? = null
  var resolvedAttrName: String? = null
  var isCollectingCompletionVariants = false
  var isProcessAllCssFilesMode = false

  fun setSelectorMatcher(matcher: (CssSelector, XmlTag, Any?) -> Boolean) {
    this.matcher = matcher
  }
}
