/*
 * Hosts the whole app in one activity: onCreate turns off the demo, frame-log and scene-dump
 * switches, builds the AppModel with practice not forced, and hands it to LatticeApp. LatticeApp
 * reads model.route and model.tab on each recomposition to choose the top bar, body and tab bar.
 * It keeps the running round in local state: intro and result screens set that state to start a
 * round, and onFinish clears it and writes the outcome back into the model. Both system back and
 * the top-bar arrow go through model.goBack.
 */
package to.raldeto.lattice

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.Route
import to.raldeto.lattice.app.Tab
import to.raldeto.lattice.app.TrialRequest
import to.raldeto.lattice.design.LatticeAppBar
import to.raldeto.lattice.design.LatticeTabBar
import to.raldeto.lattice.design.TabSpec
import to.raldeto.lattice.design.gridBackground
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.screens.ConsentScreen
import to.raldeto.lattice.screens.FolderScreen
import to.raldeto.lattice.screens.IntroScreen
import to.raldeto.lattice.screens.ProgressTab
import to.raldeto.lattice.screens.ResultScreen
import to.raldeto.lattice.screens.SettingsScreen
import to.raldeto.lattice.screens.SetupScreen
import to.raldeto.lattice.screens.TestsView
import to.raldeto.lattice.screens.TodayScreen
import to.raldeto.lattice.screens.WelcomeScreen
import to.raldeto.lattice.screens.statusText
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.RoundScreen
import to.raldeto.lattice.trial.Stage

/** Single activity hosting the Compose app. */
class MainActivity : ComponentActivity() {
  /**
   * Assigned in onCreate before setContent, so the composition never reads it uninitialised; each
   * onCreate builds a fresh AppModel.
   */
  private lateinit var model: AppModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Edge-to-edge: content draws behind the transparent system bars.
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
      navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT))
    // These global switches are written before the model and UI exist, so code they gate sees them
    // off from the first frame.
    DemoPlayer.enabled = false  // demo playback off
    DisplayClock.logFrames = false  // no frame log
    Stage.dumpScenes = false  // no scene dumps
    model = AppModel(this).also { it.forcePractice = false }
    setContent { LatticeApp(model, activity = this) }
  }
}

/**
 * App chrome: top bar + screen body + bottom tab bar. Full-screen onboarding steps drop the
 * status text and the tab bar. Intro, result and folder screens under Home/Tests get a back
 * arrow in the top bar. A running round replaces everything until it ends.
 */
@Composable
fun LatticeApp(
    model: AppModel,
    activity: ComponentActivity,
) {
    // remember keeps the request across recompositions but not across activity recreation, so a
    // round in progress is dropped if the activity is recreated.
    var active by remember { mutableStateOf<TrialRequest?>(null) }

    // A running round returns early, so no app bar, tab bar or back handler is set up until onFinish
    // clears the request.
    active?.let { request ->
        RoundScreen(
            model = model,
            activity = activity,
            request = request,
            onFinish = { outcome ->
                active = null
                when {
                    // The first match wins: a refusal beats a valid practice, and only an outcome
                    // with neither gets a result route; an outcome with none of the three leaves
                    // the route as it was.
                    outcome.refused != null -> model.introMessage = outcome.refused
                    outcome.practiceValid -> model.introMessage = "Practice done. The next round counts."
                    outcome.roundId != null -> model.route = Route.Result(outcome.roundId)
                }
            },
        )
        return
    }

    val route = model.route
    val fullScreen = route is Route.Welcome || route is Route.Consent || route is Route.Setup
    val hub = model.tab == Tab.Home || model.tab == Tab.Tests
    // The arrow needs both a Home/Tests tab and a drill-in route; for example Route.Result under
    // Tab.Progress shows no arrow, because the Progress body replaces the route there.
    val showBack = hub && (route is Route.Intro || route is Route.Result || route is Route.Folder)
    // Setup handles back only once setup state exists; other full-screen steps have none.
    BackHandler(enabled = showBack || (route is Route.Setup && model.setup != null)) {
        // When the handler is disabled, the press falls through to the activity's default back
        // handling.
        model.goBack()
    }
    val (statusText, healthy) = statusText(model)

    // gridBackground comes before systemBarsPadding, so the grid fills behind the transparent bars
    // while the content stays clear of them.
    Box(
        modifier = Modifier.fillMaxSize().gridBackground().systemBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            LatticeAppBar(
                healthText = if (fullScreen) null else statusText,
                healthOk = healthy,
                onBack = when {
                    // Double braces: the outer block is the when branch and the inner lambda is
                    // the onBack value.
                    showBack -> { { model.goBack() } }
                    !fullScreen && model.tab == Tab.Progress && model.progressDetail != null ->
                        // The chart drill-in is in-place, not a route: back out to the graphs.
                        { { model.progressDetail = null } }
                    else -> null
                },
            )
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Branch order matters: full-screen routes beat any tab, Progress and Settings
                // beat the route, and only Home/Tests reach Intro, Result or Folder before falling
                // back to TodayScreen or TestsView.
                when {
                    route is Route.Welcome -> WelcomeScreen(model)
                    route is Route.Consent -> ConsentScreen(model)
                    route is Route.Setup -> SetupScreen(model)
                    model.tab == Tab.Progress -> ProgressTab(model)
                    model.tab == Tab.Settings -> SettingsScreen(model)
                    // The intro message is cleared before the round starts, so an old refusal or
                    // practice note is gone when the round returns.
                    route is Route.Intro -> IntroScreen(model, route.testId) { model.introMessage = null; active = it }
                    route is Route.Result -> ResultScreen(model, route.roundId) {
                        model.introMessage = null
                        active = it
                    }
                    route is Route.Folder -> FolderScreen(model, route.folderId)
                    model.tab == Tab.Home -> TodayScreen(model)
                    else -> TestsView(model)
                }
            }
        }
        // The tab bar is overlaid at the bottom of the outer Box, not placed in the Column, so the
        // weighted body does not reserve room for it.
        if (!fullScreen) {
            Box(modifier = Modifier.align(Alignment.BottomCenter), contentAlignment = Alignment.TopStart) {
                // Tab ids are enum names turned back with Tab.valueOf; the Progress reset is
                // checked before model.tab changes, so it fires only when Progress is selected
                // again.
                LatticeTabBar(
                    tabs = listOf(
                        TabSpec(Tab.Home.name, "Home", "home"),
                        TabSpec(Tab.Tests.name, "Tests", "tests"),
                        TabSpec(Tab.Progress.name, "Progress", "progress"),
                        TabSpec(Tab.Settings.name, "Settings", "settings"),
                    ),
                    selected = model.tab.name,
                    onSelect = { id ->
                        val tab = Tab.valueOf(id)
                        if (tab == Tab.Home || tab == Tab.Tests) model.goHome()
                        // Re-selecting Progress leaves the chart drill-in.
                        if (tab == Tab.Progress && model.tab == Tab.Progress) model.progressDetail = null
                        model.tab = tab
                    },
                )
            }
        }
    }
}
