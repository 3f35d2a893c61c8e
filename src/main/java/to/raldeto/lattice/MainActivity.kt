package to.raldeto.lattice

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.Stage

/** Single activity hosting the Compose app. */
class MainActivity : ComponentActivity() {
  private lateinit var model: AppModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Edge-to-edge: content draws behind the transparent system bars.
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
      navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT))
    // Debug switches are set before the model and UI are built, so neither starts with them on.
    DemoPlayer.enabled = false  // demo playback off
    DisplayClock.logFrames = false  // no frame log
    Stage.dumpScenes = false  // no scene dumps
    // The model must be assigned before setContent, which reads this lateinit field.
    model = AppModel(this).also { it.forcePractice = false }
    setContent { LatticeApp(model, context = this) }
  }
}
