#!/usr/bin/env python3
"""Rewrites not-built.txt grouped by part, each group headed by why it is out and which issue brings it in."""
import re
GROUPS = [  # (path regex under com/telriRen/gov/np/, heading)
    (r'^(core/jhalak|ui/screens/jhalak)/', 'Jhalak video (#8): JhalakUi waits on chat sheets; live on the backdrop; home, clips, create and tag screens missing'),
    (r'^(ui/screens/nepgo|ui/screens/map)/', 'NepGo rides (#9): the NepGo screen tabs, KYC, schedule, rent and fleet pieces missing'),
    (r'^(ui/screens/office|browser|scan)/|^core/Office|^ui/screens/(Apps|Market|WebPane|Vault|Scan|RecentScans)', 'Market, Scan, older Documents pieces (#10): chat sheets and mini-app names missing; ML Kit scanner/OCR not served'),
    (r'^(notes|ui/notes)/', 'Note editor and recorder (#11): their hosts and many pieces missing (editor toolbar, dialogs, recorder service)'),
    (r'^mail/', 'Mail (#12): alternate reader and compose variants written on other models'),
    (r'^(workspace)/', 'Doc editor, DigiBot, loan sheets (#13): BlockView, DigiBot bubbles and actions, loan sheets missing'),
    (r'^smsimport/', 'SMS spends import (#14): screen pieces missing, SMS_IMPORT off'),
    (r'^push/|^core/(RecsEvents)', 'Notifications (#15)'),
    (r'^(call|meet|media)/|^ui/screens/(Call|Meeting|Calendar)', 'Calls, meetings, calendar, backdrops (#7): CallScreen, CallSas, quality types missing; livekit compose and ML Kit segmentation not served'),
    (r'^(ui/chat)/|^core/(Chat|Chats|Presence)|^ui/screens/(Chat|NewChat|Home|Nc2)', 'Chat thread and secure-messaging screens (#4, #5): the ChatScreen host, sheets and reactions missing; Nc2 UI kit and QR pieces missing'),
    (r'^ui/screens/(hub)/|^(Router|MainActivity)\.kt|^ui/screens/(Welcome|Otp|Profile|Unlock|Safety)|^ui/components/|^core/', 'core and ui/components leftovers: repeats of Api members (PostJson, PostVoid), a second Phase, reaction pieces waiting on ui/chat'),
    (r'', 'Other ui/screens pieces (#4, #6, #7, #10): chat-thread lambdas, feed-preference items, calendar and call pieces whose hosts or helpers are missing'),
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
