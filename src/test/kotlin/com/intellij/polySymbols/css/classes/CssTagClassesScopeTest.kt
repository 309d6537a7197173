/*
 * Checks CssTagClassesScope's list, match and completion queries over pages and stylesheets that
 * are made from text or read from disk into one project. Helpers build the scope of a page's first
 * span with its related stylesheets, run each query with a shared stack, and reduce the results to
 * pairs of name and ruleset texts, so order and source are compared together. Cases cover merging
 * selectors under one name, completion restart flags, pointers, equality and modification counts,
 * single-stylesheet scopes, `&` nesting, tag matching, pseudo-class arguments, and agreement
 * between files on disk and files made from text.
 */
package com.intellij.polySymbols.css.classes

import com.intellij.openapi.project.Project
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.css.CssClassSymbol
import com.intellij.polySymbols.css.CssSymbolKinds.CSS_CLASSES
import com.intellij.polySymbols.query.PolySymbolCodeCompletionQueryParams
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolNameMatchQueryParams
import com.intellij.polySymbols.query.PolySymbolQueryStack
import com.intellij.polySymbols.query.PolySymbolScope
import com.intellij.psi.PsiFile
import com.intellij.psi.css.CssRuleset
import com.intellij.psi.css.StylesheetFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlTag
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CssTagClassesScopeTest {
  /**
   * JUnit Jupiter makes a new instance for each test method, so every test starts with an empty
   * project.
   */
  private val project = Project()
  private val stack = PolySymbolQueryStack()

  /**
   * Every stylesheet made here is named extra.css and has no file on disk.
   */
  private fun css(text: String) = project.createFileFromText("extra.css", text) as StylesheetFile

  private fun PsiFile.tag(name: String) = descendants().filterIsInstance<XmlTag>().first { it.name == name }

  /** The scope of the page's first `span`, as the example makes it. */
  private fun scope(page: String, vararg related: String) =
    CssTagClassesScope(project.createFileFromText("page.html", page).tag("span"), related.map { css(it) })

  private fun PolySymbolScope.list() = getSymbols(CSS_CLASSES, PolySymbolListSymbolsQueryParams(), stack)

  private fun PolySymbolScope.match(name: String) =
    getMatchingSymbols(PolySymbolQualifiedName(CSS_CLASSES, name), PolySymbolNameMatchQueryParams(), stack)

  private fun PolySymbolScope.complete(prefix: String) =
    getCodeCompletions(PolySymbolQualifiedName(CSS_CLASSES, prefix), PolySymbolCodeCompletionQueryParams(), stack)

  /** Each symbol's name with the rulesets of its class selectors. */
  private fun List<PolySymbol?>.rulesets() = map { symbol ->
    symbol!!.name to (symbol as CssClassSymbol).classes.map { PsiTreeUtil.getContextOfType(it, CssRuleset::class.java, true)!!.text }
  }

  @Test
  fun `lists one symbol a name from the page's and the related stylesheets`() {
    val symbols = scope("<style>.btn {} .card {}</style><span></span>", ".btn.big {}").list()
    // Names come out in first-seen order, with the page before the related stylesheets, and
    // `.btn.big` counts under both btn and big.
    assertEquals(listOf("btn" to listOf(".btn", ".btn.big"), "card" to listOf(".card"), "big" to listOf(".btn.big")), symbols.rulesets())
  }

  @Test
  fun `resolves one name or nothing`() {
    val scope = scope("<style>.btn {} .card {}</style><span></span>", ".btn.big {}")
    assertEquals(listOf("btn" to listOf(".btn", ".btn.big")), scope.match("btn").rulesets())
    // Matching is by exact name; an unknown name gives an empty list.
    assertEquals(emptyList(), scope.match("none"))
  }

  @Test
  fun `completes with a restart on the prefix less its last character`() {
    val items = scope("<style>.btn {} .card {}</style><span></span>").complete("bt")
    // The scope itself does no prefix filtering, so card comes back for `bt` too.
    assertEquals(listOf("btn" to listOf(".btn"), "card" to listOf(".card")), items.map { it.symbol }.rulesets())
    // Each item restarts on `b`, which is the typed prefix `bt` less its last character.
    assertEquals(listOf("b", "b"), items.map { it.restartOnPrefix })
  }

  @Test
  fun `completion asks for no restart on an empty prefix, and for one on any change past 1000 names`() {
    assertEquals(listOf(null), scope("<style>.a {}</style><span></span>").complete("").map { it.restartOnPrefix })
    // At exactly 1000 class names no item asks to restart on any prefix change; at 1001 every item
    // does.
    val thousand = scope("<span></span>", (1..1000).joinToString(" ") { ".c$it {}" }).complete("c")
    assertTrue(thousand.none { it.restartOnAnyPrefixChange })
    val more = scope("<span></span>", (1..1001).joinToString(" ") { ".c$it {}" }).complete("c")
    assertTrue(more.all { it.restartOnAnyPrefixChange })
  }

  @Test
  fun `a pointer gives back an equal scope, or nothing once a related file is gone`(@TempDir dir: Path) {
    val page = project.createFileFromText("page.html", "<span></span><b></b>")
    val (x, y) = css(".x {}") to css(".y {}")
    val scope = CssTagClassesScope(page.tag("span"), listOf(x, y))
    // Equality and hash depend on the tag and on the related list in order, so swapping x and y,
    // or using the b tag, gives an unequal scope.
    assertEquals(scope, scope.createPointer().dereference())
    assertEquals(scope.hashCode(), CssTagClassesScope(page.tag("span"), listOf(x, y)).hashCode())
    assertNotEquals(scope, CssTagClassesScope(page.tag("span"), listOf(y, x)))
    assertNotEquals(scope, CssTagClassesScope(page.tag("b"), listOf(x, y)))
    // Loading one more file into the project must raise the scope's modification count.
    val count = scope.getModificationCount()
    val onDisk = project.loadFile(Files.writeString(dir.resolve("z.css"), ".z {}")) as StylesheetFile
    assertTrue(scope.getModificationCount() > count)
    val pointer = CssTagClassesScope(page.tag("span"), listOf(x, onDisk)).createPointer()
    // Once z.css is deleted from disk, its file is invalid, so the pointer to a scope that uses it
    // gives null.
    Files.delete(dir.resolve("z.css"))
    assertNull(pointer.dereference())
  }

  @Test
  fun `one stylesheet's scope lists its classes and has its own pointer`() {
    val stylesheet = css(".a { &.b {} } .c {}").stylesheet
    val scope = CssTagClassesScope.CssStylesheetClassesScope.create(stylesheet)
    // The nested `&.b` comes after both top-level classes, and the scope from the pointer keeps
    // the same order.
    assertEquals(listOf("a", "c", "b"), scope.list().map { it.name })
    assertEquals(listOf("a", "c", "b"), scope.createPointer().dereference()!!.list().map { it.name })
  }

  @Test
  fun `plain selectors win, and ampersand ones count only where no plain one matched`() {
    val symbols = scope("<style>.a { &.b {} &.c {} &.d {} } .b {} section .d {}</style><span></span>").list()
    // Traced: b has a plain `.b`, so `&.b` is dropped; the only plain selector for d, `section
    // .d`, cannot match a span that has no section around it, so `&.d` counts; c has only `&.c`;
    // the expected order is a, b, d, c.
    assertEquals(listOf("a" to listOf(".a"), "b" to listOf(".b"), "d" to listOf("&.d"), "c" to listOf("&.c")), symbols.rulesets())
  }

  @Test
  fun `a ruleset the tag cannot match is left out, unless the context is not a tag`() {
    val page = project.createFileFromText("page.html", "<style>section .hero {} div > .x {}</style><div><span></span></div>")
    // For the span inside a div, `div > .x` can match, but `section .hero` cannot.
    assertEquals(listOf("x"), CssTagClassesScope(page.tag("span"), emptyList()).list().map { it.name })
    // With the page file itself as the context there is no tag to test, so both names stay.
    assertEquals(listOf("hero", "x"), CssTagClassesScope(page, emptyList()).list().map { it.name })
  }

  @Test
  fun `classes in pseudo-class arguments count as plain, from green stubs and from the PSI alike`() {
    val text = ".a { &.m {} &:not(.m) {} } .c:not(.n), .d > .e {}"
    val fromStyle = scope("<style>$text</style><span></span>").list().rulesets()
    // Under n the whole ruleset text appears, because both selectors belong to one ruleset.
    assertEquals(listOf(".c:not(.n), .d > .e"), fromStyle.toMap()["n"])
    // Inside `&:not(.m)` the `.m` is a plain selector, so it wins over the ampersand selector
    // `&.m`.
    assertEquals(listOf("&:not(.m)"), fromStyle.toMap()["m"])
    // The same text must give identical results whether it sits in a page's style tag or in a
    // related .css file, whose rulesets carry green stubs.
    assertEquals(fromStyle, scope("<span></span>", text).list().rulesets())
  }

  @Test
  fun `the index of a file on disk resolves as the full cache of one made from text`(@TempDir dir: Path) {
    val text = ".a { &.b {} } .a.c, .d:not(.e) {}"
    val onDisk = project.loadFile(Files.writeString(dir.resolve("x.css"), text)) as StylesheetFile
    val span = project.createFileFromText("page.html", "<span></span>").tag("span")
    // z appears in no rule, so both scopes must also agree on an empty result.
    for (name in listOf("a", "b", "c", "e", "z")) {
      assertEquals(CssTagClassesScope(span, listOf(css(text))).match(name).rulesets(), CssTagClassesScope(span, listOf(onDisk)).match(name).rulesets())
    }
  }
}
