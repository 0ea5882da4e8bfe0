package com.telriRen.gov.np.ui.screens.nepgo
