/*
 * Subclasses FileProvider with no members, so all its behavior comes from FileProvider itself.
 */
package ru.ralmerix.tsd.controls

import androidx.core.content.FileProvider

class TsdUpdateFileProvider : FileProvider()
