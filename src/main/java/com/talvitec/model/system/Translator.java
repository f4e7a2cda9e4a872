package com.talvitec.model.system;

/**
 * Maps the names used inside a template to the system's names; the process views take it but map no names.
 */
public class Translator {
}
