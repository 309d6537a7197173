// Stand-in for the IDE's CSS ruleset; those of `.css` files carry a green stub.
package com.intellij.psi.css.impl

import com.intellij.psi.PsiElement
import com.intellij.psi.css.CssRuleset
import com.intellij.psi.css.StylesheetFile
import com.intellij.psi.css.impl.stubs.CssRulesetStub

class CssRulesetImpl(parent: PsiElement, text: String) : CssRuleset(parent, text) {
  val greenStub: Any?
    get() = if (containingFile is StylesheetFile) CssRulesetStub(this) else null
}
