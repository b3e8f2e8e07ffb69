package initializers

import android.app.Application
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultReactHost
import com.garlanex.common.CommonPackage
import image.editor.ImageEditorPackage

/**
 * Builds a lazily created value of the application on first use. [kind] 2 is the app's ReactHost,
 * made from its package list.
 */
class DeferredInitializer(val kind: Int, val owner: Application) : () -> ReactHost {
  override fun invoke(): ReactHost =
      DefaultReactHost.getDefaultReactHost(
          owner.applicationContext,
          listOf(
              ImageEditorPackage(0),
              ImageEditorPackage(1),
              ImageEditorPackage(2),
              ImageEditorPackage(3),
              ImageEditorPackage(4),
              CommonPackage()))
}
