#!/usr/bin/env python3
"""Regenerates left-out.txt: starts from an empty list, builds, adds every source file that has
compiler errors with what it misses, and repeats until the build is clean (a file can fail only
once another is left out). Takes 10 to 15 minutes. Run from anywhere: python3 build/update-left-out.py
Lines whose reason starts with "stands twice, kept out" are decisions (which of two versions
stays out): they are kept as they are.
"""
import collections
import os
import re
import subprocess

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
LIST = os.path.join(ROOT, "left-out.txt")
COPIED = os.path.join(ROOT, "build/android-libs/target/included-sources") + "/"
HEADER = [line for line in open(LIST, encoding="utf-8") if line.startswith("#")]
DECIDED = [line for line in open(LIST, encoding="utf-8") if "\tstands twice, kept out" in line]
ERROR = re.compile(r"ERROR\S* (/\S+?\.(?:kt|java))(?::|\s*:)?\s*[\[(]?\d+[,:]\s*\d*[\])]?\s*(.*)")


def source_of(copied):
    relative = copied[len(COPIED):]
    for top in ("src/main/java/", "stubs/java/"):
        if os.path.exists(os.path.join(ROOT, top, relative)):
            return top + relative
    return None


def reason(messages, symbols):
    text = " ".join(messages)
    if re.search(r"Redeclaration|duplicate class|Conflicting", text):
        return "stands twice: its class is declared by another file too"
    missing = collections.Counter(re.findall(r"Unresolved reference '([^']+)'", text)) + symbols
    if missing:
        return "does not compile: unresolved " + ", ".join(n for n, _ in missing.most_common(4))
    return "does not compile: " + messages[0][:100].strip()


def main():
    entries = list(DECIDED)
    open(LIST, "w", encoding="utf-8").writelines(HEADER + entries)
    while True:
        log = subprocess.run("rm -rf build/app/target && mvn -q -o test 2>&1", shell=True, cwd=ROOT,
                             capture_output=True, text=True).stdout
        lines = log.splitlines()
        errors = collections.defaultdict(list)
        symbols = collections.defaultdict(collections.Counter)
        for i, line in enumerate(lines):
            match = ERROR.search(line)
            if not match or not match.group(1).startswith(COPIED):
                continue
            errors[match.group(1)].append(match.group(2))
            if "cannot find symbol" in line:
                for following in lines[i + 1:i + 4]:
                    symbol = re.search(r"symbol:\s+(?:class|variable|method|package)\s+(\w+)", following)
                    if symbol:
                        symbols[match.group(1)][symbol.group(1)] += 1
                        break
        if not errors:
            print(log[-2000:])
            break
        for copied, messages in sorted(errors.items()):
            source = source_of(copied)
            if source:
                entries.append("%s\t%s\n" % (source, reason(messages, symbols[copied])))
        open(LIST, "w", encoding="utf-8").writelines(HEADER + sorted(entries))
        print("left out", len(entries), "files so far", flush=True)


if __name__ == "__main__":
    main()
