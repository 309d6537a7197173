// Stand-in for the IDE's CSS resolver: the stylesheets of a file.
package com.intellij.psi.css.resolve.impl

import com.intellij.psi.PsiFile
import com.intellij.psi.css.CssStylesheet
import com.intellij.psi.css.resolve.CssResolver

class CssResolverImpl : CssResolver() {
  /**
   * Follows no linked stylesheets, unlike IntelliJ's resolver.
   */
  fun collectAllRelatedStyleSheets(file: PsiFile, hasRelatedStylesheets: Boolean, processor: (CssStylesheet) -> Unit) {
    (if (isProcessAllCssFilesMode && !hasRelatedStylesheets) listOf(file) + file.project.files else listOf(file))
      .distinct().flatMap { it.descendants().filterIsInstance<CssStylesheet>() }.forEach(processor)
  }
}
