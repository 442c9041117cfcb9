package kl

/** The app's organisation and API hashes, which the cast receiver's handshake sends where the cast config has none. */
class ServiceVariationFactory(val orgHash: String, val apiHash: String)
