package kafka.utils

import scala.annotation.StaticAnnotation

/**
 * Marks a class whose methods must not be called from several threads at once without outside
 * synchronisation.
 */
class nonthreadsafe extends StaticAnnotation
