/*
 * Supplies a kotlinx.serialization Json instance by delegating to JsonModule.provideJson on each
 * get() call, with no dependencies of its own.
 */
package com.galvitro.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

public final class JsonModule_ProvideJsonFactory implements Factory<Json> {
  private final JsonModule module;

  public JsonModule_ProvideJsonFactory(JsonModule module) {
    this.module = module;
  }

  @Override
  public Json get() {
    return provideJson(module);
  }

  public static JsonModule_ProvideJsonFactory create(JsonModule module) {
    return new JsonModule_ProvideJsonFactory(module);
  }

  public static Json provideJson(JsonModule instance) {
    // A null return from the module method becomes an exception here instead of reaching callers.
    return Preconditions.checkNotNullFromProvides(instance.provideJson());
  }
}
