/*
 * Models a two-operand node in an expression tree. The constructor turns a one-character operator
 * string into an Operator and logs an error when the string is not recognised. asDouble, asString
 * and isEvaluable each branch on that stored operator and ask both child expressions for their
 * value or evaluability in the same context. INVALID is the starting value and also the result for
 * any unrecognised string.
 */
package app.expr;

import app.util.EngineLog;
import app.data.EvalContext;

public class BinaryExpression extends Expression{
    private Operator mOpe = Operator.INVALID;
    private Expression mExp1;
    private Expression mExp2;

    public enum Operator{
        INVALID,
        ADD,
        MIN,
        MUL,
        DIV,
        MOD
    }

    public static BinaryExpression.Operator parseOperator(String s) {
        // Only strings of exactly one character are mapped, so null, "" or "++" all give INVALID.
        if (s != null && s.length() == 1) {
            return BinaryExpression.charToOperator(s.charAt(0));
        }
        return BinaryExpression.Operator.INVALID;
    }
    /**
     * For example, '%' gives MOD, and any character other than the five symbols gives INVALID.
     */
    public static BinaryExpression.Operator charToOperator(char pCh) {
        switch (pCh) {
            case '+':
                return BinaryExpression.Operator.ADD;
            case '-':
                return BinaryExpression.Operator.MIN;
            case '*':
                return BinaryExpression.Operator.MUL;
            case '/':
                return BinaryExpression.Operator.DIV;
            case '%':
                return BinaryExpression.Operator.MOD;
            default:
                return BinaryExpression.Operator.INVALID;
        }
    }

    public BinaryExpression(Expression pExp1, Expression pExp2, String s) {
        this.mExp1 = pExp1;
        this.mExp2 = pExp2;
        this.mOpe = BinaryExpression.parseOperator(s);
        // The object is still built with INVALID, so later calls reach the default branches, where
        // asDouble returns 0.0 and asString returns null.
        if(this.mOpe == Operator.INVALID)
            EngineLog.error("BinaryExpression","BinaryExpression illegal ope "+s);
    }

    // The operator is applied as mExp2 <op> mExp1.
    @Override
    public double asDouble(EvalContext context){
        switch (this.mOpe) {
            case ADD:
                return this.mExp2.evaluate(context) + this.mExp1.evaluate(context);
            case MIN:
                return this.mExp2.evaluate(context) - this.mExp1.evaluate(context);
            case DIV:
                // Double arithmetic does not throw on a zero divisor and yields Infinity or NaN
                // instead; with mExp2 = 7 and mExp1 = 2, DIV gives 3.5 and MOD gives 1.0.
                return this.mExp2.evaluate(context) / this.mExp1.evaluate(context);
            case MOD:
                return this.mExp2.evaluate(context) % this.mExp1.evaluate(context);
            case MUL:
                return this.mExp2.evaluate(context) * this.mExp1.evaluate(context);
            default:
                EngineLog.error("Expression","fail to evaluate BinaryExpression, invalid operator");
                return 0.0;
        }
    }

    @Override
    public String asString(EvalContext context) {
        // Both children are evaluated as strings before the operator is checked, whatever the
        // operator is.
        String s1 = mExp1.evaluateString(context);
        String s2 = mExp2.evaluateString(context);
        switch(this.mOpe){
            case ADD:
                // Concatenation puts s2 first, so s2 "ab" and s1 "cd" give "abcd"; a null s1
                // continues into the error branch below and returns null.
                if(s1 != null){
                    if(s2 != null)
                        return s2+s1;
                    else
                        return s1;
                }
            // Every operator other than ADD ends here.
            case MUL: default:
                EngineLog.error("Expression","fail to evaluate string BinaryExpression, invalid operator");
                return null;
        }
    }

    @Override
    public boolean isEvaluable(EvalContext context){
        switch(this.mOpe){
            case ADD:
            case MIN:
                // ADD and MIN need both children evaluable; when they are, control continues into
                // the default check, which returns true. Other operators need only one evaluable
                // child.
                if(!(this.mExp1.isEvaluable(context) && this.mExp2.isEvaluable(context)))
                    return false;
            default:
                if(this.mExp1.isEvaluable(context) || this.mExp2.isEvaluable(context))
                    return true;
                return false;
        }
    }

    @Override
    public String toString(){
        // When either child is itself a BinaryExpression the fields go on separate lines, so
        // nested trees print one field per line.
        if(mExp1 instanceof BinaryExpression || mExp2 instanceof BinaryExpression){
            return "toString class = "+this.getClass().getSimpleName()+"\nmExp1 = "
                    +mExp1+"\nmOpe = "+mOpe+"\nmExp2 = "+mExp2;
        }else{
            return "toString class = "+this.getClass().getSimpleName()+", mExp1 = "
                    +mExp1+", mOpe = "+mOpe+", mExp2 = "+mExp2;
        }
    }
}
