/*
 * Lists three creation modes: Clip, Story and Video.
 */
package com.telriRen.gov.np.ui.screens.jhalak

enum class CreateMode { Clip, Story, Video }
