/* Stand-in for the tray native library, which Main loads and no code calls into: it has no members. */
