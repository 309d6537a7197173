// Stand-in for the IDE's project file index.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex(private val project: Project) {
  /**
   * Checks the VirtualFile objects of loaded files, while IntelliJ checks the project's content
   * roots.
   */
  fun isInContent(file: VirtualFile): Boolean = project.files.any { it.virtualFile == file }

  companion object {
    fun getInstance(project: Project) = ProjectFileIndex(project)
  }
}
