package dialogs;

/**
 * Receives the vectors of one analysed frame pair.
 */
public class AnalysisDialog {
    public interface FlowListener {
        void onFlowResult(double[] result);
    }
}
