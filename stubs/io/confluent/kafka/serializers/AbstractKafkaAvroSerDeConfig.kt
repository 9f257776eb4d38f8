// Stand-in for Confluent's class of the same name, whose package no registry here serves: only the
// constant that the library reads.
package io.confluent.kafka.serializers

object AbstractKafkaAvroSerDeConfig {
    const val SCHEMA_REGISTRY_URL_CONFIG = "schema.registry.url"
}
