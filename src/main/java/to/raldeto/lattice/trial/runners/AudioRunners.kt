package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.engine.AudioScheduled
import to.raldeto.lattice.platform.ClickAudio

/** Copy a platform [ClickAudio.Scheduled] into the engine-domain [AudioScheduled]. */
internal fun ClickAudio.Scheduled.forEngine(): AudioScheduled =
  AudioScheduled(perfMs, hostSeconds)
