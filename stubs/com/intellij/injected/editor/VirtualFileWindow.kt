// Stand-in for the IDE's injected-editor file: a file inside another file's text (none is made here).
package com.intellij.injected.editor

interface VirtualFileWindow
