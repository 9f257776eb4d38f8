/*
 * Reads required environment variables and ends the process with exit status 1 when one is unset
 * or its value can't be converted.
 */
package no.obredor.svv.helper

class EnvVariablesHelper(private val agentName: String, private val kafkaBootstrapServers: String) {
    companion object {
        fun get(key: String) = get(key) { x: String -> x }

        /**
         * The mapper converts the raw string: for example, get("PORT") { it.toInt() } with the
         * value abc prints an error and exits.
         */
        fun <T> get(key: String, mapper: (String)->T): T {
            val value: String? = System.getenv(key)

            if (value == null) {
                System.err.println("You must provide the environment variable $key.")
                System.exit(1)
            }

            try {
                return mapper(value!!)
            } catch(ex: Exception) {
                System.err.println("Illegal format for environment variable $key with value $value.")
                System.exit(1)
            }

            // TODO Rewrite so that compiler thinks this never happens, people can.
            throw Exception("Should never get here. This indicates a programming error.")
        }
    }
}
