package com.jetbrains.codeWithMe.certpath;

/**
 * Created by {@link SignedLicense} with no arguments. Its methods are reached only through hidden
 * ids, which are not in the sources, so it has no named members.
 */
public class SignatureVerifier {
}
