package de.britero.easyclaim.text;

/**
 * This class is an adaptation of {@link BaseClaimNumberTextWatcher}.
 */
public class WwClaimNumberTextWatcher extends BaseClaimNumberTextWatcher{
}
