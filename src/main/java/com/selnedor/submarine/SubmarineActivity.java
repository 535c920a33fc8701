package com.selnedor.submarine;

import com.selnedor.game.shared.GameActivityBase;

/**
 * The app's launcher activity.
 */
public class SubmarineActivity extends GameActivityBase {
}
