/*
 * A FileProvider subclass that adds no behavior of its own.
 */
package at.solnoria.app;

import androidx.core.content.FileProvider;

public final class RevierFileProvider extends FileProvider {}
