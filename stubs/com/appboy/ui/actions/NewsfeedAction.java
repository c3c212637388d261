// Stand-in for the Appboy marketing SDK's news feed action (com.appboy.ui.actions), which the
// plug-in's navigator ignores.
package com.appboy.ui.actions;

public class NewsfeedAction {
}
