#!/usr/bin/env python3
"""Rewrites not-built.txt grouped by part, each group headed by why it is out and which issue brings it in."""
import re
GROUPS = [  # (path regex under com/telriRen/gov/np/, heading)
    (r'^(core/jhalak|ui/screens/jhalak)/', 'Jhalak video (#8): JhalakApi and screen pieces missing; decompiled Compose leftovers'),
    (r'^(ui/screens/nepgo|ui/screens/map)/', 'NepGo rides and the Map (#9): NepGoApi missing; Compose leftovers'),
    (r'^(ui/screens/office|browser|scan)/|^core/Office|^ui/screens/(Apps|Market|WebPane|Vault|Scan|RecentScans)', 'Apps, Market, browser, Documents/Office, Vault, Scan (#10): BrowserActivity, scan screen and ML Kit pieces missing'),
    (r'^(notes|ui/notes)/', 'Notes, recorder, Today, reminders (#11): need MainActivity (ReminderAlarms) and missing screen wrappers'),
    (r'^mail/', 'Mail (#12): MailMock/model mismatches, MailRepo members, MailFiles missing'),
    (r'^(workspace)/', 'Workspace docs, DigiBot, Loans (#13): screen pieces and Router members missing'),
    (r'^smsimport/', 'SMS spends import (#14): screen pieces missing, SMS_IMPORT off'),
    (r'^push/|^core/(RecsEvents)', 'Notifications and background catch-up (#15): PushSyncWorker, LoanNotifier, IncomingCallNotifier missing'),
    (r'^(call|meet|media)/|^ui/screens/(Call|Meeting|Calendar)', 'Calls, meetings, calendar, backdrops (#7): CallScreen, CallSas, quality types missing; livekit compose not served'),
    (r'^(ui/chat)/|^core/(Chat|Chats|Presence)|^ui/screens/(Chat|NewChat|Home|Nc2)', 'Chats, secure messaging screens (#4, #5): ChatScreen, ChatColors, ChatSafety merge, Connections members'),
    (r'^ui/screens/(hub)/|^(Router|MainActivity)\.kt|^ui/screens/(Welcome|Otp|Profile|Unlock|Safety)|^ui/components/|^core/', 'Start, sign-in and Hub (#2, #3): wait on the Router closure (Nc2, NotesRepo, push service) and the top bar (browser, mail)'),
    (r'', 'People, feed, settings, DigiNumber, AI and other screens (#6 and the rest): screen pieces and Router members missing'),
]
lines = sorted({l.strip() for l in open('not-built.txt') if l.strip() and not l.startswith('#')})
out = {g: [] for g in range(len(GROUPS))}
for l in lines:
    rel = l.split('com/telriRen/gov/np/', 1)[-1]
    for i, (rx, _) in enumerate(GROUPS):
        if re.search(rx, rel):
            out[i].append(l); break
with open('not-built.txt', 'w') as f:
    f.write('# Files of src/main/java that the build leaves out (tools/sources.sh), by part: why each is out.\n'
            '# Each fails to compile on names that are missing or called in another form; see ../shared/gaps.\n')
    for i, (_, head) in enumerate(GROUPS):
        if out[i]:
            f.write(f'\n# {head}\n' + '\n'.join(out[i]) + '\n')
