// Stand-in for the IDE's CSS resolve: a resolver and its settings.
package com.intellij.psi.css.resolve

import com.intellij.psi.css.CssSelector
import com.intellij.psi.css.resolve.impl.CssResolverImpl
import com.intellij.psi.xml.XmlTag

class CssResolveManager {
  val newResolver: CssResolver
    get() = CssResolverImpl()

  companion object {
    fun getInstance(): CssResolveManager = CssResolveManager()
  }
}

open class CssResolver {
  internal var matcher: ((CssSelector, XmlTag, Any?) -> Boolean)? = null
  var resolvedAttrName: String? = null
  var isCollectingCompletionVariants: Boolean = false
  var isProcessAllCssFilesMode: Boolean = false

  /** Decides instead of the selectors whether they match a tag. */
  fun setSelectorMatcher(matcher: (CssSelector, XmlTag, Any?) -> Boolean) {
    this.matcher = matcher
  }
}
