package com.telriRen.gov.np.ui.components

/** Styling of [PrimaryButton]: primary fill, info fill, or transparent with a strong border. */
enum class BtnVariant { Primary, Info, Secondary }
