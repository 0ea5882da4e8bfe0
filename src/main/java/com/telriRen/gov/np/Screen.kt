/*
 * Lists the app's navigation destinations as one enum, with no data or behaviour on any entry.
 */
package com.telriRen.gov.np

/** Every destination in the app. */
enum class Screen {
    /**
     * Entries keep declaration order, so values() and each ordinal shift if an entry is inserted
     * or moved.
     */
    Welcome, Otp, Profile, Passphrase, Safety, Home, Chat, Ai, Scan, Vault, Settings,
    Status, Calendar, Meeting, CallHistory, Call, Unlock, Bonga, Apps,
    WebPane, People, Person, NewChat, Jhalak, SecureSetup,
    LinkedDevices, LinkDevice, SafetyNumber,
    RecoveryCode,
    Notes,
    NoteEdit,
    Today,
    Recorder,
    Mail,
    Workspace,
    WorkspaceDoc,
    DigiBot,
    Loans,
    SmsImport,
    DigiNumber,
    DigiNumberAdd,
    Market,
    Documents,
    OfficeEditor,
    Hub,
    Map,
}
