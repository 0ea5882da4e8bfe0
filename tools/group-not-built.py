#!/usr/bin/env python3
"""Rewrites not-built.txt grouped by part, each group headed by why it is out and which issue brings it in."""
import re
GROUPS = [  # (path regex under com/telriRen/gov/np/, heading)
    (r'^(core/jhalak|ui/screens/jhalak)/', 'Jhalak video: second-version fragments calling names in no file (the live chat rows call LineItem/LiveLineMenuContent, ComposableSingletonsLiveScreens calls LiveScreensLambda1..24); SoundUpload.4 is a recorder prototype on a design kit the tree does not have'),
    (r'^(ui/screens/nepgo|ui/screens/map)/', 'NepGo rides: decompiled lambda classes of the older rent screen and the trip panel call bodies that are in no file (rentScreenLambda, runTripLiveAction) and whose captured states cannot be told apart'),
    (r'^(ui/screens/office|browser|scan)/|^core/Office|^ui/screens/(Apps|Market|WebPane|Vault|Scan|RecentScans)', 'Older Documents pieces: the older Documents list pieces call the earlier screen names'),
    (r'^(notes|ui/notes)/', 'Note leftovers: LineItem is a piece of a line-by-line editor (one line edited and acted on by index) that the built editor is not, and calls names in no file (RenderedLine, bodyClick, actionClick, editClick); NotesRepoSave21 and NotesListScreen.2 are copies on other data models (NotesDb.Row serverVersion/modifiedMs; LocalAppGraph, Screen.Note/Through, passphrase unlock), what .2 adds that fits (search clear, chip toggle) stands in NotesListScreen'),
    (r'^mail/', 'Mail: alternate reader and compose variants written on other models'),
    (r'^(workspace)/', 'Workspace home leftovers: call the SMS import card in another form'),
    (r'^smsimport/', 'SMS spends import: screen pieces missing, SMS_IMPORT off'),
    (r'^push/|^core/(RecsEvents)', 'Notifications'),
    (r'^(call|meet|media)/|^ui/screens/(Call|Meeting|Calendar)', 'Calls and meetings: call-screen video pieces need the stream-webrtc UI package (not served); a second copy of Api.joinMeeting'),
    (r'^(ui/chat)/|^core/(Chat|Chats|Presence)|^ui/screens/(Chat|NewChat|Home|Nc2)', 'Chat thread leftovers: the theme and group-photo pickers have no opener and call names that are missing (ThemeDot, ThemeSwatch, themeSwatchLabel); lambdas call names that are missing'),
    (r'^ui/screens/(hub)/|^(Router|MainActivity)\.kt|^ui/screens/(Welcome|Otp|Profile|Unlock|Safety)|^ui/components/|^core/', 'core and ui/components leftovers: repeats of Api members (PostJson, PostVoid), a second Phase, reaction pieces waiting on ui/chat'),
    (r'', 'Other ui/screens pieces: chat-thread lambdas, feed-preference items, calendar and call pieces whose hosts or helpers are missing'),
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
