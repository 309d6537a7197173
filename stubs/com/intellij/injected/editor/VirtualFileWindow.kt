// Stand-in for the IDE's injected file type.
package com.intellij.injected.editor

interface VirtualFileWindow
