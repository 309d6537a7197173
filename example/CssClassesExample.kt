// The host's part: loads a page and its related stylesheets into one project and asks CssTagClassesScope for the class
// names that the page's first tag of a name can take.
import com.intellij.openapi.project.Project
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.css.CssClassSymbol
import com.intellij.polySymbols.css.CssSymbolKinds.CSS_CLASSES
import com.intellij.polySymbols.css.classes.CssTagClassesScope
import com.intellij.polySymbols.query.PolySymbolCodeCompletionQueryParams
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolNameMatchQueryParams
import com.intellij.polySymbols.query.PolySymbolQueryStack
import com.intellij.psi.css.CssRuleset
import com.intellij.psi.css.StylesheetFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlTag
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Arguments are the page, the tag name, the query word, then NAME or PREFIX for match and
 * complete, then related stylesheet paths; for example `page.html span complete bt a.css`
 * completes `bt` for the first span, with a.css as a related stylesheet.
 */
fun main(args: Array<String>) {
  val query = args.getOrNull(2)
  // Related paths start right after the query word for list (index 3), and after NAME or PREFIX
  // for match and complete (index 4).
  val relatedFrom = if (query == "list") 3 else 4
  // The size check also guarantees that args[3] exists whenever match or complete reads it; a
  // missing query word gives null from getOrNull, which fails the membership test.
  if (args.size < relatedFrom || query !in listOf("list", "match", "complete")) usage()
  val project = Project()
  val page = project.loadFile(Path.of(args[0]))
  // Any related path that does not load as a StylesheetFile ends the run with the usage message.
  val related = args.drop(relatedFrom).map { project.loadFile(Path.of(it)) as? StylesheetFile ?: usage() }
  val tag = page.descendants().filterIsInstance<XmlTag>().firstOrNull { it.name == args[1] }
  if (tag == null) {
    System.err.println("${args[0]} has no <${args[1]}> tag")
    exitProcess(1)
  }
  val scope = CssTagClassesScope(tag, related)
  val stack = PolySymbolQueryStack()
  when (query) {
    "list" -> scope.getSymbols(CSS_CLASSES, PolySymbolListSymbolsQueryParams(), stack).forEach { println(describe(it)) }
    "match" -> scope.getMatchingSymbols(PolySymbolQualifiedName(CSS_CLASSES, args[3]), PolySymbolNameMatchQueryParams(), stack)
      .forEach { println(describe(it)) }
    else -> scope.getCodeCompletions(PolySymbolQualifiedName(CSS_CLASSES, args[3]), PolySymbolCodeCompletionQueryParams(), stack)
      // The host's completion list keeps the items that start with the typed prefix.
      .filter { it.name.startsWith(args[3]) }
      .forEach {
        // restartOnAnyPrefixChange wins over restartOnPrefix; with neither set, restart is null
        // and nothing is appended to the line.
        val restart = if (it.restartOnAnyPrefixChange) "on any prefix change" else it.restartOnPrefix?.let { prefix -> "on prefix \"$prefix\"" }
        println(describe(it.symbol!!) + (restart?.let { text -> "  (restarts $text)" } ?: ""))
      }
  }
}

/** The name, then each class selector's file and ruleset. */
private fun describe(symbol: PolySymbol): String =
  symbol.name + ": " + (symbol as CssClassSymbol).classes.joinToString(", ") {
    "${it.containingFile.name} \"${PsiTreeUtil.getContextOfType(it, CssRuleset::class.java, true)?.text}\""
  }

/**
 * Returns Nothing, so it can end an elvis or if expression; exit status 2 marks bad arguments,
 * while a missing tag exits with 1.
 */
private fun usage(): Nothing {
  System.err.println("usage: PAGE.html TAG (list | match NAME | complete PREFIX) [RELATED.css ...]")
  exitProcess(2)
}
