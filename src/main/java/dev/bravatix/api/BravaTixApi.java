package dev.bravatix.api;

import dev.bravatix.api.model.CourseView;
import dev.bravatix.api.model.ParkourRunView;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/** Integration facade exposing courses and active runs. */
public interface BravaTixApi {
  /**
   * Registered in the Bukkit services manager while enabled and unregistered on disable.
   */
  Collection<CourseView> courses();

  Optional<CourseView> findCourse(String courseName);

  Optional<ParkourRunView> activeRun(UUID playerId);

  boolean isRunning(UUID playerId);
}
