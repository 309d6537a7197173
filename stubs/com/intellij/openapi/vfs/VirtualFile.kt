// Stand-in for the IDE's virtual file: a path on disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

open class VirtualFile(val path: Path) {
  val isValid: Boolean
    get() = Files.exists(path)
}
