package com.telriRen.gov.np.ui.screens.office

import androidx.compose.runtime.MutableIntState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.OfficeApi
import com.telriRen.gov.np.core.Api

/** Opens a DigiNepal Docs file in the editor, remembering the Documents tab it was opened from. */
internal fun openOffice(router: Router, tab: MutableIntState, file: OfficeApi.OfficeFile) =
    router.openOffice(file.id, file.name, tab.intValue, file.protected)

/** Opens a vault file in the editor, remembering the Documents tab it was opened from. */
internal fun openVault(router: Router, tab: MutableIntState, file: Api.VaultFile) =
    router.openVault(file.id, file.name, tab.intValue)
