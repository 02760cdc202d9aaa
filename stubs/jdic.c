/* Stand-in for the jdic native library, which Main loads and no code calls into: it has no members. */
