/*
 * Control task that adds nothing beyond its construction. builder() returns a concrete self-typed
 * builder whose build() yields a RootTask for the given task id.
 */
package com.amazon.adrive.client.task;

public class RootTask extends ControlTask {
	public static abstract class Builder<T extends Builder<T>> extends ControlTask.Builder<T> {
		public Builder(String taskId) {
			super(taskId);
		}

		@Override
		public RootTask build() {
			return new RootTask(this);
		}
	}

	public static Builder<?> builder(String taskId) {
		return new Builder2(taskId);
	}

	public RootTask(Builder<?> builder) {
		super(builder);
	}

	private static class Builder2 extends Builder<Builder2> {
		public Builder2(String taskId) {
			super(taskId);
		}

		@Override
		protected Builder2 self() {
			return this;
		}
	}
}
