package com.ixravio.ion.gson;

/**
 * Base of the Gson models. It declares no fields, so it adds nothing to their JSON.
 */
public class IonModel {
}
