#!/usr/bin/env python3
"""Rewrites the pom's app.excluded list: every source file under src/main/java that is not named in the
include list (stdin, paths relative to src/main/java) and not out for good. Developer aid, not run by the build."""
import os, re, sys
FOR_GOOD = ['androidx/asynclayoutinflater/R.java', 'com/google/android/gms/maps/zz*.java']
incl = set(sys.stdin.read().split())
files = [os.path.relpath(os.path.join(d, f), 'src/main/java') for d, _, fs in os.walk('src/main/java') for f in fs
         if f.endswith(('.java', '.kt'))]
out = sorted(f for f in files if f not in incl and f != 'com/norvivan/androidapp/R.java'
             and not f.startswith(('androidx/asynclayoutinflater', 'com/google/android/gms/maps/zz')))
pom = open('pom.xml').read()
body = '\n'.join('      ' + f.replace('$', '?') for f in FOR_GOOD + out)  # Maven reads $$ as $: '?' matches it
pom = re.sub(r'<app.excluded>.*?</app.excluded>', '<app.excluded>\n' + body + '\n    </app.excluded>', pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(len(out), 'files not yet in the build')
