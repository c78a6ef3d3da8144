package com.adventnet.tools.update.installer;

/**
 * Stand-in for the update manager's answer on a patch's signature.
 */
public enum PatchIntegrityState {
	SUCCESS,
	NOT_SIGNED,
	TAMPERED,
	UNTRUSTED_SIGNER
}
